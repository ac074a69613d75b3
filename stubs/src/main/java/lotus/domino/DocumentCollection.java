/* Stand-in for part of IBM Notes (lotus.domino): see README.md. */
package lotus.domino;

import java.util.List;

public class DocumentCollection {

	private final List<Document> documents;

	DocumentCollection(List<Document> documents) {
		this.documents = documents;
	}

	public int getCount() {
		return documents.size();
	}

	/** @param n position of the document, counted from 1 */
	public Document getNthDocument(int n) {
		return n >= 1 && n <= documents.size() ? documents.get(n - 1) : null;
	}

	/**
	 * This stub does nothing here, unlike lotus.domino, where recycle frees the Notes memory held
	 * for the object.
	 */
	public void recycle() {
	}
}
