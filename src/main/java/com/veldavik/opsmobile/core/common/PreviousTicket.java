/*
 * PreviousTicket holds one earlier ticket's fields as given, keeping fee both as an int and as a
 * display string (show_fee). Its toString gives a two-line summary.
 */
package com.veldavik.opsmobile.core.common;

public class PreviousTicket {
	
		private int fee;
		private String show_fee;
		private String lpn;
		private String status;
		private String description;
		private String dueDate;
		private String issueDate;
		private String number;
		private String penalty;
		
		public PreviousTicket(int fee, String show_fee, String lpn, String status, String description, String dueDate, 
				String issueDate, String number, String penalty) {
			this.fee = fee;
			this.show_fee = show_fee;
			this.lpn = lpn;
			this.status = status;
			this.description = description;	
			this.dueDate = dueDate;
			this.issueDate = issueDate;
			this.number = number;
			this.penalty = penalty;
		}
		
		/**
		 * Yields the description, then a line "Due: " followed by the raw due-date string. A null
		 * description prints as "null".
		 */
		public String toString() {
			String toRet = description;
			toRet += "\nDue: " + dueDate;
			return toRet;
		}

		public String getDescription() {
			return description;
		}
		
		public String getDueDate() {
			return dueDate;
		}
		
		public String getShow_fee() {
			return show_fee;
		}
		
		public String getNumber() {
			return number;
		}
		
		public String getIssueDate() {
			return issueDate;
		}
		
		public String getLpn() {
			return lpn;
		}
		
		public String getPenalty() {
			return penalty;
		}

		public String getStatus() {
			return status;
		}
		
		public int getFee() {
			return fee;
		}
}
