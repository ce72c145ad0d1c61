package com.ElvaVo.Restory.deletedmessageswhats.statussaver.Revealdeletedmessages.recovery.Models;

/**
 * Wildcard patterns of the file names that the image and video services back up.
 */
public class Constant {
    public static final String[] imageFilter = {"*.jpg", "*.jpeg", "*.png", "*.gif", "*.webp"};
    public static final String[] videoFilter = {"*.mp4", "*.3gp", "*.mkv", "*.avi", "*.webm"};
}
