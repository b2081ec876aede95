/*
 * Holds one print entry: its content object and the parameters it prints with.
 */
package print;

/**
 * 打印对象
 */public class PrintItem {
	 private Object content;
	 private PrintParams params;

	 public PrintItem(Object content, PrintParams params) {
		 this.content = content;
		 this.params = params;
	 }

	 public Object getContent() {
		 return content;
	 }

	 public PrintParams getParams() {
		 return params;
	 }
 }
