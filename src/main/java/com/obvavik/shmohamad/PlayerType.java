package com.obvavik.shmohamad;

/**
 * How the podcast player gets an episode: streamed, or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
