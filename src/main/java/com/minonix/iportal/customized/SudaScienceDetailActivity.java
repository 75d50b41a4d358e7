package com.minonix.iportal.customized;

import com.minonix.iportal.news.ArticleDetailActivity;

/**
 * One article of a science column; the same extras and screen as ArticleDetailActivity.
 */
public class SudaScienceDetailActivity extends ArticleDetailActivity {
}
