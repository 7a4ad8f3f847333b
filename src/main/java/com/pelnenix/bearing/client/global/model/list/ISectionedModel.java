/*
 * Adds one lookup to IModel: the section title for a list position.
 */
package com.pelnenix.bearing.client.global.model.list;

/**
 * A model whose list is divided into sections: the rows that head a section carry its title.
 */
public interface ISectionedModel extends IModel {

    String getHeaderStringForPosition(int position);
}
