// Stand-in for Palladium: collects the documentation text of a serializer.
package net.threetag.palladium.documentation;

public class JsonDocumentationBuilder {
    private String title;
    private String description;

    public JsonDocumentationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public JsonDocumentationBuilder setDescription(String description) {
        this.description = description;
        return this;
    }
}
