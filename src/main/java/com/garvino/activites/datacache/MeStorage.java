/*
 * Declares an empty MeStorage class with no fields or methods.
 */
package com.garvino.activites.datacache;

public class MeStorage {
}
