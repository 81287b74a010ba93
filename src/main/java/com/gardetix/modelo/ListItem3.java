/*
 * Contract for list rows that give an id and a view type.
 */
package com.gardetix.modelo;

import app.types.ItemViewType;

public interface ListItem3
{
    int getId();
    ItemViewType getType();
}
