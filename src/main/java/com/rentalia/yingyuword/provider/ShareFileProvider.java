/*
 * Subclasses the support-library FileProvider unchanged, giving the app its own provider class.
 */
package com.rentalia.yingyuword.provider;

import android.support.v4.content.FileProvider;

public class ShareFileProvider extends FileProvider{
}
