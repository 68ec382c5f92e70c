/*
 * Empty interface used only as the type of the callback that ClasstreenodeBase stores.
 */
package com.callebex.npclient.classx;

public interface  ClasstreenodeIF {
}
