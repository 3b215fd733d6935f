/*
 * Holds the size, container and codecs of one video format in public mutable fields, and formats
 * them as one readable line.
 */
package com.tm.util;

/**
 * Describes the Video resolution.
 */
public class Resolution {

		/**
		 * Width of a video.
		 */
		public int Width;

		/**
		 * Height of a video.
		 */
		public int Height;

		/**
		 * Container of a video.
		 */
		public String Container;

		/**
		 * AudioCodec of a video.
		 */
		public String AudioCodec;

		/**
		 * VideoCodec of a video.
		 */
		public String VideoCodec;

		
		/**
		 * Create a Resolution object
		 */
		public Resolution(int _width, int _height, String _container, String _audiocodec, String _videocodec){
			Width = _width;
			Height = _height;
			Container = _container;
			AudioCodec = _audiocodec;
			VideoCodec = _videocodec;
		}
		
		
		/**
		 * Get a string representation of this object.
		 */	
		@Override
		public String toString(){

			// For example, it gives "mp4  1920x1080 Video: h264 Audio: aac", with two spaces after
			// the container; a null field prints as "null".
			String res = "";
			res += this.Container + "  ";
			
			res += this.Width + "x" + this.Height ;
			
			res += " Video: " + this.VideoCodec ;
			
			res += " Audio: " + this.AudioCodec ;
			
			return res;
		}
}
