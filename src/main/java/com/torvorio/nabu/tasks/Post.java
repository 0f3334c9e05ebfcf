package com.torvorio.nabu.tasks;

/**
 * One post of the posts JSON: a label with its page url, image and rating (wertung).
 */
public class Post {
    public int id;
    public String url;
    public String slug;
    public String title;
    public String content;
    public String imageUrl;
    public String wertung;
    public Category[] categories;

    public static class Category {
        public int id;
        public String name;

        public Category(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
