/*
 * Has exactly the fields of ClientRequestJson, and Gson parses server replies into it.
 */
package com.callebex.npclient.json;

import lombok.Data;

@Data
public class ServerResponseJson extends ClientRequestJson {

}
