/*
 * The declaration order gives MANUAL ordinal 0 and COMPLETED ordinal 1.
 */
package com.obleno.aghani;

/**
 * Why a playlist moves to its next track: the user asked (MANUAL) or the track ended (COMPLETED).
 */
public enum AdvanceReason {
    MANUAL, COMPLETED
}
