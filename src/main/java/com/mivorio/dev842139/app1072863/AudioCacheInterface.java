package com.mivorio.dev842139.app1072863;

/** The download cache as its clients see it (AudioCacheService). */
public interface AudioCacheInterface {
}
