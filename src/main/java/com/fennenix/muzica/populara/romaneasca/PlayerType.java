/*
 * Names the single way tracks are played, as a one-value enum.
 */
package com.fennenix.muzica.populara.romaneasca;

/** How the stations play their tracks: streamed from their address. */
public enum PlayerType {
    STREAM
}
