// Stand-in for Firebase App Indexing: an item (name, URL, description, image) for the on-device index.
package com.google.firebase.appindexing;

public interface Indexable {

    /** Builds an Indexable. Unlike the real builder it never throws; an item without URL is refused by update(). */
    class Builder {
        private String name;
        private String url;
        private String description;
        private String image;
        private boolean worksOffline;

        public Builder() {
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setImage(String image) {
            this.image = image;
            return this;
        }

        public Builder setMetadata(Metadata.Builder metadataBuilder) {
            this.worksOffline = metadataBuilder != null && metadataBuilder.worksOffline;
            return this;
        }

        public Indexable build() {
            return new IndexableThing(name, url, description, image, worksOffline);
        }
    }

    interface Metadata {

        class Builder {
            boolean worksOffline;

            public Builder() {
            }

            public Builder setWorksOffline(boolean worksOffline) {
                this.worksOffline = worksOffline;
                return this;
            }
        }
    }
}
