package com.quarofen.stackpile.controller;

/**
 * StackPileViewController delegate
 */
public interface StackPileViewControllerDelegate {

    /**
     * Initial configuration has started.
     */
    void stackPileStartSetup();

    /**
     * Initial configuration was completed successfully.
     */
    void stackPileFinishSetup();

    /**
     * Initial configuration could not be established.
     */
    void stackPileErrorSetup();

}
