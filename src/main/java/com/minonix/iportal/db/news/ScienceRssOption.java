package com.minonix.iportal.db.news;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A science news column the user may subscribe to: the fields of a news column option, in its
 * own table.
 * The id is "<navigation id>_<suffix>": the part before "_" becomes the column's navigation id
 * when it is subscribed.
 */
@DatabaseTable(tableName = "t_m_science_rssoption")
public class ScienceRssOption extends RssOption {
}
