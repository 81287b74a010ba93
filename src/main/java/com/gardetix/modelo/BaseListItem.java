/*
 * Holds the data for one list row: an icon index, a title and subtitle, a path, a SourceType kind
 * and three optional numbers. Values are set once in the constructor and read back through
 * getters. No setters are declared.
 */
package com.gardetix.modelo;

import enums.SourceType;

public class BaseListItem {
    protected int iconIndex;
    protected String title;
    protected String subtitle;    
    /**
     * count, extraCount and sortOrder are boxed, so each may be null. The getters hand them back
     * as stored, so a caller that unboxes one has to check for null first.
     */
    protected Integer count;
    protected Integer extraCount;
    protected Integer sortOrder;
    protected String path;
    protected SourceType kind;
  
    public BaseListItem(int iconIndex, String title, String subtitle, String path, SourceType kind, Integer count, Integer extraCount, Integer sortOrder) {
        this.iconIndex = iconIndex;
        this.title = title;
        this.subtitle = subtitle;
        this.path = path;
        this.kind = kind;
        this.count = count;
        this.extraCount = extraCount;
        this.sortOrder = sortOrder;
    }
    public Integer getCount() {
        return count;
    }
    public Integer getExtraCount() {
        return extraCount;
    }
    public  Integer getSortOrder() {
        return sortOrder;
    }
    public String getSubtitle() {
        return subtitle;
    }
    public String getTitle() {
        return title;
    }
    public String getPath() {
        return path;
    }
    public SourceType getKind() {
        return kind;
    }
}
