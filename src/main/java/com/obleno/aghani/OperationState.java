/*
 * Shared by PlaylistExpander and PlaylistFile. Other threads set CANCELLED to stop their loops.
 */
package com.obleno.aghani;

/**
 * The state of a playlist file read or write, or of an expansion.
 */
public enum OperationState {
    PENDING, RUNNING, DONE, ERROR, CANCELLED
}
