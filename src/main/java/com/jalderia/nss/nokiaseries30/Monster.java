package com.jalderia.nss.nokiaseries30;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base for all monsters: a 10 by 10 pixel box, and an active, dying, dead state where dead is
 * final.
 */
public abstract class Monster
{
	// Image for the monster
	protected Image monsterImages;
	
	// Position of the monster's sprite
	protected int xPos;
	protected int origXPos;
	protected int yPos;
	protected int origYPos;
	
	// Movement deltas
	protected int dx;
	protected int origDX;
	protected int dy;
	protected int origDY;
	
	// Height and width of the monster
	protected int height;
	protected int halfHeight;
	protected int width;
	protected int halfWidth;
	
	// Which move they are currently performing
	protected int currentMove;
	protected int currentFrame;
	
	// Height of the level; a dying monster is dead once it falls below it
	protected int levelHeight;
	
	// State of the monster
	protected boolean active;
	protected boolean dying;
	protected boolean dead;
	
	// Integers representing the possible move frames the monster could be drawing
	protected final int M_UP = 0;
	protected final int M_DOWN = 1;
	protected final int M_LEFT = 2;
	protected final int M_RIGHT = 3;
	protected final int M_DEAD = 4;
	protected final int M_JUMP_LEFT = 5;
	protected final int M_JUMP_RIGHT = 6;
	
	// Constants for the different monster types
	protected static final int JUMPING_MONSTER = 1;
	protected static final int FLYING_MONSTER = 2;
	protected static final int LINE_MONSTER = 3;
	
	
	protected Monster(Image monsterImages, int xPos, int yPos, int dx, int dy, int levelHeight)
	{
		this.monsterImages = monsterImages;
		
		// Adjust the monster's position since it's given in terms of tiles not pixels
		this.xPos = xPos * 10;
		this.origXPos = xPos * 10;
		this.yPos = yPos * 10;
		this.origYPos = yPos * 10;
		
		// Store the level height
		this.levelHeight = levelHeight;
		
		// Store the xSpeed and ySpeed
		this.dx = dx;
		this.origDX = dx;
		this.dy = dy;
		this.origDY = dy;
		
		// Set the height and width of the monster
		height = 10;
		halfHeight = height / 2;
		width = 10;
		halfWidth = width / 2;
		
		// Set the move and frame to default
		currentMove = M_RIGHT;
		currentFrame = 0;
		
		// Set the monster to active by default
		active = true;
	}
	
	public void reset()
	{
		// Make sure the monster hasn't died since we can't reset
		if (!dying && !dead)
		{
			xPos = origXPos;
			yPos = origYPos;
			dx = origDX;
			dy = origDY;
			dying = false;
			dead = false;
		}
		// active is restored even when a dying or dead monster keeps its position.
		active = true;
	}
	
	// Activate the monster only when it is within 50 pixels of the given area
	public void checkActive(int xPos, int yPos, int width, int height)
	{
		// The arguments are negated scroll offsets and the view size. E.g. xPos -200, width 128:
		// active for x strictly between 150 and 378.
		if (this.xPos < -xPos + width + 50 && this.xPos > -xPos - 50 && this.yPos < -yPos + height + 50 && this.yPos > -yPos - 50)
			active = true;
		else
			active = false;
	}
	
	// Check for collision with the given point
	public boolean collide(int xPos, int yPos)
	{
		// Touch test with a 3 pixel margin round the box; dying monsters never collide.
		if (!dying)
			if ((this.xPos - 3 <= xPos && this.xPos + width + 3 >= xPos) && (this.yPos - 3 <= yPos && this.yPos + height + 3 >= yPos))
				return true;
		return false;
	}
	
	// Check to see if the monster collides with the shot parameters
	public boolean shotCollide(int xPos1, int xPos2, int yPos1, int yPos2)
	{
		// A shot overlaps when either end lies inside the box on each axis, or when it spans the
		// box. The span test needs xPos1 >= xPos2 and yPos1 >= yPos2.
		if (!dying)
			if ((((xPos2 >= this.xPos && xPos2 <= this.xPos + width) || (xPos1 >= this.xPos && xPos1 <= this.xPos + width) || (xPos2 < this.xPos && xPos1 > this.xPos + width)) && ((yPos2 >= this.yPos && yPos2 <= this.yPos + height) || (yPos1 >= this.yPos && yPos1 <= this.yPos + height) || (yPos2 < this.yPos && yPos1 > this.yPos + height))))
			{
				dying();
				return true;
			}
		return false;
	}
	
	public void dying()
	{
		dying = true;
		// A small upward hop. Each subclass's dying branch then pulls it down until it passes
		// levelHeight and becomes dead.
		dy = -4;
		dx = 0;
		currentMove = M_DEAD;
		currentFrame = 0;
	}
	
	// Method to move the monster
	public abstract void move();
	
	// A method to paint the monster. The offset parameter is the amount to be drawn from the origin
	// to account for scrolling
	public abstract void paint(Graphics g, int xOffset, int yOffset);
}
