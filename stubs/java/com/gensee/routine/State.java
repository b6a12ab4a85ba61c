// Stand-in for the Gensee live-class SDK's State: the room's published state (the stand-in publishes none).
package com.gensee.routine;

public class State {
}
