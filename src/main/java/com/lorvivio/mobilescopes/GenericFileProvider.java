/*
 * Adds nothing to FileProvider; all content-URI behaviour is inherited.
 */
package com.lorvivio.mobilescopes;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider
{
}
