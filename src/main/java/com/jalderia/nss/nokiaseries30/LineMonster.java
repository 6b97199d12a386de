package com.jalderia.nss.nokiaseries30;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LineMonster extends Monster
{
	int[][] nodes;
	int speed;
	int currentNode;
	int nextNode;
	int move;
	int moveCounter;
	
	public LineMonster(Image monsterImages, int[][] nodes, int xPos, int yPos, int dx, int dy, int speed, int levelHeight)
	{
		// Initialise all the superclass's stuff
		super(monsterImages, xPos / 10, yPos / 10, 0, 0, levelHeight);
		
		// Store the nodes
		this.nodes = nodes;
		
		// Initialise the node counters
		this.currentNode = 0;
		this.nextNode = 0;
		
		// Set the speed
		this.speed = speed;
		
		// Initialise the movement counter variables
		this.move = 0;
		// With move 0 and moveCounter -1, the first move() call reaches 0 == 0 and sets up the
		// segment from node 0.
		this.moveCounter = -1;
	}
	
	public void reset()
	{
		// Make sure the monster hasn't died since we can't reset
		if (!dying && !dead)
		{
			super.reset();
			
			currentNode = 0;
			nextNode = 0;
			move = 0;
			moveCounter = -1;
		}
	}
	
	public void move()
	{
		if (active && !dying && !dead)
		{
			// Move along the current line thingy
			xPos += dx;
			yPos += dy;
			
			moveCounter++;
			if (moveCounter == move)
			{
				moveCounter = 0;
				
				// Change the nodes we're heading for
				currentNode = nextNode;
				// The nodes form a closed loop; after the last node comes node 0.
				nextNode++;
				if (nextNode == nodes.length)
					nextNode = 0;
				
				// Reset the xPos and yPos
				xPos = nodes[currentNode][0];
				yPos = nodes[currentNode][1];
				
				// Calculate how the monster should move
				int deltaX = nodes[nextNode][0] - nodes[currentNode][0];
				int deltaY = nodes[nextNode][1] - nodes[currentNode][1];
				
				// Set the dx and dy
				if (deltaX > 0)
					dx = speed;
				else if (deltaX < 0)
					dx = -speed;
				else
					dx = 0;
				
				if (deltaY > 0)
					dy = speed;
				else if (deltaY < 0)
					dy = -speed;
				else
					dy = 0;
				
				// Calculate how many moves should be taken
				move = Math.max(Math.abs(deltaX), Math.abs(deltaY)) / Math.max(Math.abs(dx), Math.abs(dy));
			}
			
			if (dx > 0)
				currentMove = M_RIGHT;
			else if (dx < 0)
				currentMove = M_LEFT;
			else if (dy > 0)
				currentMove = M_DOWN;
			else if (dy < 0)
				currentMove = M_UP;
			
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
		// Render the monster's path if it's not dying
		if (!dying)
		{
			g.setColor(0x00404040);
			g.setStrokeStyle(Graphics.DOTTED);
			
			int xSize = 0;
			int ySize = 0;
			
			int i;
			for (i = 0; i < nodes.length; i++)
			{
				if (nodes[i][0] + 6 > xSize)
					xSize = nodes[i][0] + 6;
				
				if (nodes[i][1] + 6 > ySize)
					ySize = nodes[i][1] + 6;
			}
			
			g.setClip(0, 0, xOffset + xSize, yOffset + ySize);
			
			for (i = 0; i < nodes.length - 1; i++)
			{
				g.drawLine(xOffset + (nodes[i][0] + 4), yOffset + (nodes[i][1] + 4),
						   xOffset + (nodes[i + 1][0] + 4), yOffset + (nodes[i + 1][1] + 4));
			}
			// After the loop i is nodes.length - 1, so this closes the path back to node 0.
			g.drawLine(xOffset + (nodes[i][0] + 4), yOffset + (nodes[i][1] + 4),
					   xOffset + (nodes[0][0] + 4), yOffset + (nodes[0][1] + 4));
			
			g.setStrokeStyle(Graphics.SOLID);
		}
		
		if (active)
		{	
			// Sheet cells are width by height: columns are frames, rows are currentMove.
			g.setClip(xOffset + xPos, yOffset + yPos, width, height);
			g.drawImage(monsterImages, xOffset + xPos - (currentFrame * (width)), yOffset + yPos - (currentMove * (height)), Graphics.TOP | Graphics.LEFT);
		}
	}
}
