/*
 * Marker interface with no members.
 */
package com.wd.nio;

public interface IStruct {

}
