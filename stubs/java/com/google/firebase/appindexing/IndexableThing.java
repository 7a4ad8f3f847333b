// Stand-in for Firebase App Indexing: the value made by Indexable.Builder.
package com.google.firebase.appindexing;

final class IndexableThing implements Indexable {
    final String name;
    final String url;
    final String description;
    final String image;
    final boolean worksOffline;

    IndexableThing(String name, String url, String description, String image, boolean worksOffline) {
        this.name = name;
        this.url = url;
        this.description = description;
        this.image = image;
        this.worksOffline = worksOffline;
    }

    @Override
    public String toString() {
        return "Indexable{name=" + name + ", url=" + url + ", description=" + description + ", image=" + image
                + ", worksOffline=" + worksOffline + "}";
    }
}
