package com.mivorio.dev658380.app648075;

/**
 * The largest bitmap a hardware accelerated canvas accepts, as read by MaxTextureSizeView and
 * MaxTextureSizeLinearLayout on their first draw.
 */
final class TextureLimits {
	static int maxWidth;
	static int maxHeight;
}
