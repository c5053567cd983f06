package dev.obsaren.capture;

import dev.obsaren.config.TgConfig;

/**
 * Where the game frame is cut from before scaling down to the output square.
 *
 * x/y place the crop on the framebuffer. When {@code letterbox} is true the whole frame is shown letterboxed onto the
 * square (x/y then don't apply).
 */
public record CropArea(int x, int y, int width, int height, boolean letterbox) {

    /**
     * Example: a 1920x1080 frame with cropScale 50 and centre 50/50 gives side 540, x 690, y 270.
     */
    public static CropArea compute(int frameWidth, int frameHeight) {
        TgConfig cfg = TgConfig.get();

        // "Full view" shows the whole game frame letterboxed onto a square.
        if (cfg.cropMode == TgConfig.CropMode.FULL) {
            return new CropArea(0, 0, frameWidth, frameHeight, true);
        }

        int side = Math.min(frameWidth, frameHeight) * cfg.cropScale / 100;
        // Stops a tiny window or a low scale from producing a crop smaller than 2 px.
        side = Math.max(2, side); // at least 2px

        int x = (frameWidth * cfg.cropCenterX / 100) - side / 2;
        int y = (frameHeight * cfg.cropCenterY / 100) - side / 2;

        // Clamp to frame bounds.
        x = clamp(x, 0, frameWidth - side);
        // Clamping moves the square back inside the frame when the centre is near an edge; the
        // size stays the same.
        y = clamp(y, 0, frameHeight - side);

        return new CropArea(x, y, side, side, false);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
