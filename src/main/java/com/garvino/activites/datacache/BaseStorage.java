/*
 * An empty class with no members or behaviour of its own.
 */
package com.garvino.activites.datacache;

public class BaseStorage {
}
