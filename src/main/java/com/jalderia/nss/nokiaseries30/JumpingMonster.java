package com.jalderia.nss.nokiaseries30;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JumpingMonster extends Monster
{
	byte[][] level;
	int jumpFrequency;
	int jumpCounter;
	boolean jumping;
	boolean falling;
	boolean onLeftRamp;
	boolean onRightRamp;
	
	public JumpingMonster(Image monsterImages, byte[][] level, int xPos, int yPos, int dx, int dy, int jumpFrequency, int levelHeight)
	{
		super(monsterImages, xPos, yPos, dx, dy, levelHeight);
		
		// Set the level array
		this.level = level;
		
		// Set the jumpFrequency
		this.jumpFrequency = jumpFrequency;
		
		// Set the initial move based on the starting dx
		if (dx > 0)
			currentMove = M_RIGHT;
		else if (dx < 0)
			currentMove = M_LEFT;
	}
	
	public void reset()
	{
		// Make sure the monster hasn't died since we can't reset
		if (!dying && !dead)
		{
			// Reset all the superclass's stuff
			super.reset();
			
			// Reset the monster's own stuff
			this.jumpCounter = 0;
			this.jumping = false;
			this.falling = false;
			this.onLeftRamp = false;
			this.onRightRamp = false;
			
			// Set the initial move based on the starting dx
			if (dx > 0)
				currentMove = M_RIGHT;
			else if (dx < 0)
				currentMove = M_LEFT;
		}
	}
	
	public void move()
	{
		if (active && !dying && !dead)
		{
			// Increase the jump counter
			if (jumpFrequency > 0)
			{
				jumpCounter++;
				
				// Make the monster "jump"
				if (jumpCounter == jumpFrequency)
				{
					jumpCounter = 0;
					if (!falling)
					{
						// A jump only starts when not falling: dy goes to -6, then gains 1 per
						// frame until it reaches 0 and the jump becomes a fall.
						dy = -6;
						jumping = true;
					}
				}
			}
			
			// Move the monster, then check the tiles below it for landing on floors and ramps
			xPos += dx;
			yPos += dy;
			
			int tempRow;
			// Column under the monster's horizontal centre; tiles are 10 pixels.
			int tempCol = (xPos + halfWidth) / 10;
			int tempY;
			if (yPos >= 0)
			{
				// Row just below the feet. E.g. yPos 20, height 10: tempRow 3, tempY (row of the
				// bottom pixel) 2.
				tempRow = (yPos + height) / 10;
				tempY = (yPos + height - 1) / 10;
				
				// When not already on a ramp and the bottom pixel is inside a 35–64 tile, test
				// that tile instead, so a ramp is caught before the monster sinks through it.
				if (!onLeftRamp && !onRightRamp && level[tempY][tempCol] > 34 && level[tempY][tempCol] < 65)
					tempRow = tempY;
				
				// Only tile values 30–89 can be stood on; anything else leaves the position alone
				// here.
				if (level[tempRow][tempCol] > 29 && level[tempRow][tempCol] < 90)
				{
					if (level[tempRow][tempCol] >= 35 && level[tempRow][tempCol] < 50)
					{
						int tempX = (xPos + halfWidth) - (tempCol * 10);
						// tempX is 0–9 within the tile. heightMaps gives the surface rise at that
						// pixel, so tempHeight is the yPos that rests the monster on the slope.
						int tempHeight = (tempRow * 10) - NewSkoolSkaterCanvas.heightMaps[level[tempRow][tempCol]][tempX];
						
						// Above the surface and not yet on this ramp means airborne. Once on it,
						// yPos is snapped every frame so it follows the slope.
						if (yPos < tempHeight && !onRightRamp)
						{
							falling = true;
						}
						else
						{
							yPos = tempHeight;
							if (falling)
							{
								dy = 0;
								falling = false;
							}
							onRightRamp = true;
						}
					}
					else if (level[tempRow][tempCol] >= 50 && level[tempRow][tempCol] < 65)
					{
						int tempX = (xPos + halfWidth) - (tempCol * 10);
						int tempHeight = (tempRow * 10) - NewSkoolSkaterCanvas.heightMaps[level[tempRow][tempCol]][tempX];
						
						if (yPos < tempHeight && !onLeftRamp)
						{
							falling = true;
						}
						else
						{
							yPos = tempHeight;
							if (falling)
							{
								dy = 0;
								falling = false;
							}
							onLeftRamp = true;
						}
					}
					else
					{
						// Flat tile: put the bottom edge on the tile top and stop vertical motion.
						yPos = (tempRow * 10) - height;
						dy = 0;
						falling = false;
					}
				}
			}
			else
			{
				// Above the level top, row 0 stands in for the later ramp checks. The falling
				// check is skipped while yPos < 0.
				tempRow = 0;
				tempY = 0;
			}
			
			// Now check collisions with the sides of tiles
			int sideCol = xPos / 10;
			int sideRow = (yPos + halfHeight) / 10;
			if (xPos > 0)
			{
				if (yPos >= 0)
				{
					if (level[sideRow][sideCol] > 34 && level[sideRow][sideCol] < 90)
					{
						if (level[sideRow][sideCol] >= 35 && level[sideRow][sideCol] < 50)
						{
							int tempX = xPos - (sideCol * 10);
							int tempHeight = (sideRow * 10) + halfHeight - NewSkoolSkaterCanvas.heightMaps[level[sideRow][sideCol]][tempX];
							
							// A 35–49 tile blocks only below its surface height; above it the
							// monster walks onto the ramp.
							if (yPos > tempHeight)
							{
								// Push out to the tile's right boundary and turn around.
								xPos = (sideCol * 10) + 10;
								dx = -dx;
							}
						}
						else if (level[sideRow][sideCol] >= 65)
						{
							xPos = (sideCol * 10) + 10;
							dx = -dx;
						}
					}
				}
			}
			else
			{
				// Left level edge: clamp and reverse.
				xPos = 0;
				dx = -dx;
			}
			
			sideCol = (xPos + width) / 10;
			sideRow = (yPos + halfHeight) / 10;
			if (xPos + width < level[0].length * 10)
			{
				if (yPos >= 0)
				{
					if (level[sideRow][sideCol] > 49 && level[sideRow][sideCol] < 90)
					{
						if (level[sideRow][sideCol] >= 50 && level[sideRow][sideCol] < 65)
						{
							int tempX = (xPos + width) - (sideCol * 10);
							int tempHeight = (sideRow * 10) + halfHeight - NewSkoolSkaterCanvas.heightMaps[level[sideRow][sideCol]][tempX];
							
							if (yPos > tempHeight)
							{
								xPos = (sideCol * 10) - 10;
								dx = -dx;
							}
						}
						else
						{
							xPos = (sideCol * 10) - 10;
							dx = -dx;
						}
					}
				}
			}
			else
			{
				// The -1 keeps (xPos + width) / 10 inside the last column.
				xPos = (level[0].length * 10) - width - 1;
				dx = -dx;
			}
			
			// See if they are still on a ramp
			if (onLeftRamp)
				if (!(level[tempRow][tempCol] >= 50 && level[tempRow][tempCol] <= 64))
					onLeftRamp = false;
			if (onRightRamp)
				if (!(level[tempRow][tempCol] >= 35 && level[tempRow][tempCol] <= 49))
					onRightRamp = false;
			
			// See if they should now be falling
			if (yPos >= 0 && !jumping && !falling && !(level[tempRow][tempCol] >= 30 && level[tempRow][tempCol] < 90))
				falling = true;
			
			// Adjust their dy if they are jumping/falling
			if ((jumping || falling) && dy < 8)
			{
				// Gravity of 1 per frame, capped at 8 pixels per frame.
				dy++;
				
				// See if they have finished jumping and should fall
				if (jumping && dy == 0)
				{
					falling = true;
					jumping = false;
				}
			}
			
			// Set the animation thingy
			if (!jumping && !falling)
			{
				if (dx >= 0)
					currentMove = M_RIGHT;
				else if (dx < 0)
					currentMove = M_LEFT;
			}
			else
			{
				if (dx >= 0)
					currentMove = M_JUMP_RIGHT;
				else if (dx < 0)
					currentMove = M_JUMP_LEFT;
			}
			
			// Update the current frame of animation
			currentFrame++;
			if (currentFrame == 2)
				currentFrame = 0;
		}
		else if (dying && !dead)
		{
			this.xPos += this.dx;
			this.yPos += this.dy;
			
			if (this.dy < 8)
				this.dy++;
			
			if (this.yPos > this.levelHeight)
				this.dead = true;
		}
	}
	
	// A method to paint the monster. The offset parameter is the amount to be drawn from the origin
	// to account for scrolling
	public void paint(Graphics g, int xOffset, int yOffset)
	{
		if (active)
		{
			// The sprite is 4 pixels taller than the collision box and drawn that far above it.
			g.setClip(xOffset + xPos, yOffset + yPos - 4, width, height + 4);
			g.drawImage(monsterImages, xOffset + xPos - (currentFrame * width), yOffset + yPos - 4 - (currentMove * (height + 4)), Graphics.TOP | Graphics.LEFT);
		}
	}
}
