/*
 * Declares an empty class with no fields or methods.
 */
package com.lorsalix.petlove.html;

public class Task
{
}
