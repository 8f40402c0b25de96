// Stand-in for the ffmpeg library's FFmpegNotSupportedException (declared by FFmpeg.loadBinary).
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
