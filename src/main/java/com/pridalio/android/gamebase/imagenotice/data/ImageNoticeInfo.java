package com.pridalio.android.gamebase.imagenotice.data;

import com.pridalio.android.gamebase.base.ValueObject;

import java.util.List;

/**
 * The image notices the server answers: the domain the page paths are relative to, the footer
 * height (dp) under each image, and the pages shown one after another. Pages travel to
 * ImageNoticeActivity through a Bundle as JSON.
 */
public class ImageNoticeInfo extends ValueObject {
    private String domain;
    private int footerHeight;
    /**
     * List order is display order; the first page shows first.
     */
    private List<PageInfo> pageList;

    public String getDomain() { return domain; }
    public int getFooterHeight() { return footerHeight; }
    public List<PageInfo> getPageList() { return pageList; }

    public static class PageInfo extends ValueObject {
        /**
         * Starts at -1 and stays so unless a value is read in.
         */
        private long imageNoticeId = -1L;
        private String path;
        private String clickScheme;
        private String clickType;
        /**
         * Starts as an empty ImageInfo rather than null.
         */
        private ImageInfo imageInfo = new ImageInfo();

        public long getImageNoticeId() { return imageNoticeId; }
        public String getPath() { return path; }
        public void setPath(String path) { this.path = path; }
        public String getClickScheme() { return clickScheme; }
        public void setClickScheme(String clickScheme) { this.clickScheme = clickScheme; }
        public String getClickType() { return clickType; }
        public ImageInfo getImageInfo() { return imageInfo; }
    }

    /** The image's size in pixels; the notice keeps its aspect ratio. */
    public static class ImageInfo extends ValueObject {
        /**
         * Zero until read in; width over height gives the ratio, e.g. 720 x 1280 keeps 9:16.
         */
        private int width;
        private int height;

        public int getWidth() { return width; }
        public int getHeight() { return height; }
    }
}
