/*
 * Checks in the background whether a report file can be read by running a ReportDataImportTask's
 * call on the current thread and relaying its progress. It returns true only when the file exists
 * and the import yields a non-null result.
 */
package com.brametra.diabruxo.task;

import com.brametra.diabruxo.App;

import java.io.File;
import java.util.Objects;

import javafx.concurrent.Task;

public class VerifyReportTask extends Task<Boolean> {

	private final File file;
	
	public VerifyReportTask(File file) {
		this.file = Objects.requireNonNull(file);
	}
	
	@Override
	protected Boolean call() {
		
		updateMessage(App.localized("ui.task.verifydata.message"));
		updateProgress(0, 0);
		
		if (!file.exists())
			return false;
		
		ReportDataImportTask importTask = new ReportDataImportTask(file);
		importTask.progressProperty()
			.addListener((observable, oldValue, progress) -> updateProgress(progress.doubleValue(), 1));
		try {
			// Any exception from the import is swallowed and counts as unreadable, so this task
			// itself never fails.
			return importTask.call() != null;
		} catch (Exception ignored) {}
		
		return false;
	}
}
