package com.quarofen.stackpile.tab.popup;

/**
 * Delegate which provides essential methods for receiving events for Stack Pile.
 */
public interface StackPilePopupViewControllerInterface {
	
	/**
	 * Method called when popup is removed from the parent.
	 */
	public void stackPilePopupViewControllerWasRemoved();
}
