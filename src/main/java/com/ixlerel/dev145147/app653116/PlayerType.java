package com.ixlerel.dev145147.app653116;

/**
 * How a screen's player takes its podcast episodes: streamed as they play.
 */
public enum PlayerType {
    STREAM
}
