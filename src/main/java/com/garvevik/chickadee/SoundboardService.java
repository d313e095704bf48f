package com.garvevik.chickadee;

/**
 * The soundboard screen's player: the same service as AudioService under its own action names.
 */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        return "com.garvevik.chickadee.soundboard.action.";
    }
}
