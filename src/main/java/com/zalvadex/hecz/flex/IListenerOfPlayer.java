/*
 * Callback a player uses to report a change to an integer state.
 */
package com.zalvadex.hecz.flex;

public interface IListenerOfPlayer {
    void changeState(int state);
}
