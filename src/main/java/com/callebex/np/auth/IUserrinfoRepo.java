/*
 * Spring Data CRUD repository for Userinfowrap entities keyed by a String id.
 */
package com.callebex.np.auth;

import com.callebex.npserver.server.sysproc.Userinfowrap;

import org.springframework.data.repository.CrudRepository;

public interface IUserrinfoRepo extends CrudRepository<Userinfowrap, String>{

}
