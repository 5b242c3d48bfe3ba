/*
 * Application subclass with no members, so platform defaults apply unchanged.
 */
package com.evdatra.fluent

import android.app.Application

class FluentApp : Application()
