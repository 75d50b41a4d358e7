package com.minonix.iportal.db.news;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A science news column subscribed by the user (shown in the bar when isShowNav is 1): the
 * fields of a news column, in its own table.
 */
@DatabaseTable(tableName = "t_m_science_navigationrss")
public class ScienceNavigationRss extends NavigationRss {
}
