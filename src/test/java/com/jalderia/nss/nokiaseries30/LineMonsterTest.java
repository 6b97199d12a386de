package com.jalderia.nss.nokiaseries30;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LineMonsterTest {

    @Test
    public void followsDiagonalSegmentsInEveryDirectionNodeToNode() {
	// A diamond: down-right, down-left, up-left, up-right, 40 pixels each way
	int[][] nodes = {{40, 0}, {80, 40}, {40, 80}, {0, 40}};
	LineMonster monster = new LineMonster(null, nodes, 40, 0, 0, 0, 4, 200);
	monster.move(); // sets up the first segment
	for (int n = 1; n <= nodes.length; n++) {
	    for (int step = 0; step < 10; step++) {
		monster.move();
	    }
	    assertEquals(nodes[n % nodes.length][0], monster.xPos);
	    assertEquals(nodes[n % nodes.length][1], monster.yPos);
	}
    }
}
