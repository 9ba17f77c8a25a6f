/*
 * A single-value enum, so every track is played by streaming.
 */
package com.mivorio.dev27966.app206338;

/**
 * How AudioService plays a track; the app streams.
 */
public enum PlayerType
{
    STREAM
}
