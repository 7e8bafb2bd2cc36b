/*
 * A graph node for breadth-first search, named by a string. It holds its search color, the parent
 * that reached it, its distance and its adjacent nodes. The search itself is driven from outside
 * through the getters and setters.
 */
package com.normerel.sdk;

import java.util.ArrayList;

public class MyBFSNode {
	public static final int WHITE = 0;
	public static final int GRAY = 1;
	public static final int BLACK = 2;
	
	/**
	 * Distance held until a search sets one, so 9999 marks a node not yet reached.
	 */
	private final static int INFINITE = 9999;
	
	private String sn = null;
	private int color = WHITE;
	private MyBFSNode parent = null;
	private int distance = INFINITE;
	/**
	 * Edges lead out of this node and keep insertion order; adding the same node twice keeps both
	 * entries.
	 */
	private ArrayList<MyBFSNode> adjList = new ArrayList<MyBFSNode>();
	
	MyBFSNode( String sn ) { 
		this.sn = sn;
	}
	
	public String getSN() {
		return sn;
	}
	
	public int getColor() {
		return this.color;
	}
	public void setColor( int color ) {
		this.color = color;
	}
	
	public MyBFSNode getParent() {
		return parent;
	}
	public void setParent( MyBFSNode parent ) {
		this.parent = parent;
	}
	
	public int getDistance() {
		return this.distance;
	}
	public void setDistance( int distance ) {
		this.distance = distance;
	}

	public int getAdjNum() {
		return this.adjList.size();
	}
	/**
	 * i must be below getAdjNum, or ArrayList throws.
	 */
	public MyBFSNode getNode( int i ) {
		return this.adjList.get( i );
	}
	public void addNode( MyBFSNode node ) {
		adjList.add( node );
	}
}
