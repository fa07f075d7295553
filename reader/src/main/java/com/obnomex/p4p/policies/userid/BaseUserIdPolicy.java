/*
 * Concrete user-id policy that adds nothing to UserIdPolicy beyond a public no-argument
 * constructor.
 */
package com.obnomex.p4p.policies.userid;

public class BaseUserIdPolicy extends UserIdPolicy
{


    public BaseUserIdPolicy()
    {
        super();

    }
}
