/*
 * Holds an id, source type, number, count, name and description, all set once in the constructor
 * and read back through getters.
 */
package com.gardetix.modelo;

import enums.SourceType;

public class ChordEntry
{
    private Integer id;
    private SourceType type;
    private Integer number;
    private Integer count;
    private String name;
    private String description;

    /**
     * Arguments are stored without checks, so the boxed Integer fields may be null.
     */
    public ChordEntry(Integer id, SourceType type, Integer number, Integer count, String name, String description)
    {
        this.id = id;
        this.type = type;
        this.number = number;
        this.count = count;
        this.name = name;
        this.description = description;
    }

    public Integer getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Integer getNumber()
    {
        return number;
    }

    public Integer getCount()
    {
        return count;
    }

    public SourceType getType()
    {
        return type;
    }
}
