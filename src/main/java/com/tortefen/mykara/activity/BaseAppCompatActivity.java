package com.tortefen.mykara.activity;

/**
 * Base of the Kotlin single-fragment screens; shares BaseActivity's back handling and progress
 * dialog.
 */
public class BaseAppCompatActivity extends BaseActivity {
}
