// Stand-in for the polling SDK: an uploaded image given as the value of an image choice.
package com.zenlavo.pollingsdk.model;

public class ImageRef {

    private final String url;

    public ImageRef(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return url;
    }
}
