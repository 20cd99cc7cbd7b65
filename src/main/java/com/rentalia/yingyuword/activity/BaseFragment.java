package com.rentalia.yingyuword.activity;

/**
 * The name MainStudyFragment extends; BaseBindingFragment does the work.
 */
public abstract class BaseFragment extends BaseBindingFragment {
}
