// Stand-in of LibVLC's IVideoPlayer: the screen that the player tells its video size.
package org.videolan.libvlc;

public interface IVideoPlayer {

	void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
