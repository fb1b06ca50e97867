/*
 * Sentinel join target: Column fields joined to it are plain values, not references.
 */
package br.com.pellario.orm;

public class NullModel extends Model {
}
