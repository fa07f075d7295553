/*
 * An external subscription that grants access to an issue when the user can reach the matching
 * issue of the opposite format (HTML vs. non-HTML) in groups of the same type. The subscription is
 * saved as soon as it is built, always checks as valid, and has no external id or expiry date. Its
 * stored form is a single placeholder int.
 */
package com.obnomex.app.model;

import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Group;
import com.obnomex.p4p.model.Issue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public class FAZHtmlAbo extends ExternalAbo {

    public FAZHtmlAbo() {
        super(200,false);
        // Persisting right away means the subscription is stored from the moment it is
        // constructed.
        save(); //save immediately
    }

    @Override
    public String[] getDocAccessProducts(Issue dt) {
        return new String[] { "fazHtmlAbo" };
    }

    @Override
    public boolean hasDocAccess(Issue dt) {
        // An issue without a group cannot be matched to counterpart groups, so access is refused.
        if (dt == null || dt.getGroup()==null) return false;
        for (Group gr : FAZUserIssuesPolicy.getGroupsForType(FAZUserIssuesPolicy.GroupType.fromGroup(dt.getGroup()))) {
            // Only groups of the same type but the other format count: the issue's own group is
            // skipped, and so is any group whose HTML flag equals that of the issue's group.
            if (gr.getGroupId()==dt.getGroupId() ||
                FAZUserIssuesPolicy.isHTML(gr)==FAZUserIssuesPolicy.isHTML(dt.getGroup())) continue;
            Issue correspIss = gr.getDocumentByDate(dt.getReleaseDateFull());
            // Access to the whole counterpart group on the issue's release date is enough, even
            // when that group has no issue for that date.
            if (App.get().getAccessPolicy().hasGroupAccess(gr.getGroupId(),dt.getReleaseDateFull()))
                return true;
            if (correspIss!=null && App.get().getAccessPolicy().hasSpecDocAccess(correspIss)) return true;
        }
        return false;
    }

    @Override
    protected EXT_ABO_STATUS performCheck() {
        return EXT_ABO_STATUS.VALID;
    }

    @Override
    protected String getExternalAboUid() {
        return null;
    }

    @Override
    protected Date getExpireDate() {
        return null;
    }

    @Override
    protected boolean serialize(DataOutput dout) throws IOException {
        dout.writeInt(1);
        return true;
    }

    @Override
    protected boolean deserialize(DataInput din) throws IOException {
        // The int written by serialize is read and discarded, so the two methods must stay paired.
        din.readInt(); //skip
        return true;
    }

}
