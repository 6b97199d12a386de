package com.jalderia.nss.nokiaseries30;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FlyingMonster extends Monster
{
	int move;
	int moveCounter;
	/**
	 * Indexed by currentMove. Only rows 2 to 4 (M_LEFT, M_RIGHT, M_DEAD) hold offsets, so paint
	 * needs currentMove to be one of those.
	 */
	final int[][] drawOffsets = {{}, 
											 {}, 
											 {0, -6}, 
											 {-6, -6}, 
											 {-3, -3}};
	
	public FlyingMonster(Image monsterImages, int xPos, int yPos, int dx, int dy, int move, int levelHeight)
	{
		super(monsterImages, xPos, yPos, dx, dy, levelHeight);
		
		// Rescales move into a frame count that moveCounter must reach; e.g. move 8 gives
		// 2048 / 409 = 5 frames, and move 1 gives 0, a nudge every frame.
		this.move = (move << 8) / 409;
		moveCounter = 0;
	}
	
	public void move()
	{
		if (active && !dying && !dead)
		{
			moveCounter++;
			
			if (moveCounter >= move)
			{
				moveCounter = 0;
				
				// Each pulse nudges velocity one step toward the spawn point, so the monster
				// swings back and forth around it.
				if (this.xPos > origXPos)
					this.dx--;
				else if (this.xPos < origXPos)
					this.dx++;
				
				if (this.yPos > origYPos)
					this.dy--;
				else if (this.yPos < origYPos)
					this.dy++;
			}
			this.xPos += this.dx;
			this.yPos += this.dy;
			
			if (this.dx > 0)
				currentMove = M_RIGHT;
			else if (this.dx < 0)
				currentMove = M_LEFT;
			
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
			// Sheet cells are (width + 3) by (height + 3): columns are animation frames, rows are
			// moves.
			g.setClip(xOffset + xPos + drawOffsets[currentMove][0], yOffset + yPos + drawOffsets[currentMove][1], width + 3, height + 3);
			g.drawImage(monsterImages, xOffset + xPos + drawOffsets[currentMove][0] - (currentFrame * (width + 3)), yOffset + yPos + drawOffsets[currentMove][1] - (currentMove * (height + 3)), Graphics.TOP | Graphics.LEFT);
		}
	}
}
