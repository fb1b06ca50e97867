/*
 * Empty class with no fields or methods, so it holds no state.
 */
package br.com.pellario.model;

public class TPag {
}
