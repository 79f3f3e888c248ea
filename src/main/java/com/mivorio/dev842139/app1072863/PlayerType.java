package com.mivorio.dev842139.app1072863;

/** How podcast tracks are played. */
public enum PlayerType { STREAM }
