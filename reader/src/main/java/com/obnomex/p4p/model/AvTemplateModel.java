/*
 * Finds the article-view HTML templates and starts their downloads. UpdateTrigger gathers
 * "evUserIssuesUpdated" events on the app's serial executor with a 2000 ms window. When the number
 * of main groups changes, it asks each group-specific template that is not yet on disk to download
 * asynchronously. AvTemplateFileResource is a zip resource, built either for one group or as the
 * default template. Its target file is the template directory itself, and its target directory is
 * that directory's parent.
 */
package com.obnomex.p4p.model;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventAccumulatorWorker;
import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PdfReader;

import java.io.File;
import java.util.List;

public class AvTemplateModel {

    public static final String TAG = "P4PLib2";

    private static final String AV_TEMPLATE_DIR_PREFFIX = "avHtmlTemplate";

    public static boolean isAvTemplateDir(File dir) {
        return dir.getName().startsWith(AV_TEMPLATE_DIR_PREFFIX);
    }

    public static AvTemplateFileResource getDefaultAvTemplate() {
        return App.get().getState().getP4PAppData().getDefaultAvTemplate();
    }

    public static class UpdateTrigger extends EventAccumulatorWorker {

        /**
         * Main-group count seen on the previous run; it starts at 0, so the first non-empty list
         * always counts as a change.
         */
        protected int mLastGroupsToCheckSize = 0;

        public UpdateTrigger() {
            super(App.get().getP4PSerialExecutor(), 2000L, "evUserIssuesUpdated");
        }

        @Override
        protected synchronized void processAccumulatedEvents(List<EventAccumulator.AccumulatedEvent> evs) {
            // processingStarted and processingDone are paired on both exit paths, the early return
            // and the normal end.
            processingStarted();
            List<Group> mainGroups = App.get().getUserIssuesPolicy().getUserIssuesModel().getMainGroups(null);
            // Only the group count is compared, so swapping groups without changing the count does
            // nothing. For example, sizes 3 then 3 skip, and 3 then 4 trigger. An empty list never
            // triggers, but it resets the stored size to 0.
            boolean groupsChange = mainGroups.size() > 0 && mainGroups.size() != mLastGroupsToCheckSize;
            mLastGroupsToCheckSize = mainGroups.size();
            if (!groupsChange) {
                processingDone();
                return;
            }
            for (Group mainGroup : mainGroups) {
                FileResource avTemplate = mainGroup.getGroupSpecificAvTemplate();
                // Groups without their own template, and templates whose file stamp already
                // matches, are skipped.
                if (avTemplate != null && !avTemplate.resourceAvailable()) {
                    avTemplate.request().execAsync();
                }
            }
            processingDone();
        }
    }

    public static class AvTemplateFileResource extends FileZipResource {

        private Group mGroup;
        private File mTargetDir;

        public AvTemplateFileResource(Group group) {
            // The modified string is parsed by the FileResource constructor, so it must match that
            // format or construction throws.
            super("avTemplate-" + group.getName(), group.getAvTemplateUrl(), group.getAvTemplateModifiedString());
            mGroup = group;
            mTargetDir = PdfReader.getArticleViewHtmlTemplateDir(group.getGroupId());
        }

        public Group getGroup() {
            return mGroup;
        }

        public AvTemplateFileResource(String url, String modified) {
            super("avTemplate-default", url, modified);
            mGroup = null;
            mTargetDir = PdfReader.getArticleViewHtmlTemplateDir();
        }

        @Override
        public File getTargetDirectory() {
            // The download unpacks into the template directory, so the directory that contains it
            // is reported as the target directory.
            return mTargetDir.getParentFile();
        }

        @Override
        public File getTargetFile() {
            return mTargetDir;
        }
    }

}
