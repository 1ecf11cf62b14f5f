/*
 * Student model used both as a plain id and name pair and as a JavaFX table row: the copy
 * constructor adds a row index and a name property, and per-subject score and grade properties are
 * created on first request, keyed by subject string. Because each key keeps mapping to the same
 * property object, cells bound to it see later set calls.
 */
package helpers;

import java.util.HashMap;
import java.util.Map;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class Student {

	private int studentId;
	private String studentName;

	// للجدول (TableView)
	private IntegerProperty index;
	/**
	 * Created lazily; setStudentName only pushes into it once it exists, and studentNameProperty()
	 * seeds it from the current name.
	 */
	private StringProperty studentNameProperty;

	// الدرجات
	private Map<String, ObjectProperty<Double>> subjectScores;

	// التقديرات
	private final Map<String, StringProperty> subjectGrades = new HashMap<>();

	public Student() {
	}

	public Student(int studentId, String studentName) {
		this.studentId = studentId;
		this.studentName = studentName;
	}

	/**
	 * Copies only id and name; the new row starts with no scores and no grades.
	 */
	public Student(Student baseStudent, int index) {

		this.studentId = baseStudent.studentId;
		this.studentName = baseStudent.studentName;

		this.index = new SimpleIntegerProperty(index);
		this.studentNameProperty = new SimpleStringProperty(baseStudent.studentName);

		this.subjectScores = new HashMap<>();
	}

	public int getStudentId() {
		return studentId;
	}

	public String getStudentName() {
		return studentName;
	}

	public void setStudentId(int studentId) {
		this.studentId = studentId;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;

		if (studentNameProperty != null) {
			studentNameProperty.set(studentName);
		}
	}

	public IntegerProperty indexProperty() {

		if (index == null) {
			index = new SimpleIntegerProperty(0);
		}

		return index;
	}

	public StringProperty studentNameProperty() {

		if (studentNameProperty == null) {
			studentNameProperty = new SimpleStringProperty(studentName);
		}

		return studentNameProperty;
	}

	public ObjectProperty<Double> subjectScoreProperty(String subject) {

		if (subjectScores == null) {
			subjectScores = new HashMap<>();
		}

		// A subject seen for the first time gets a property holding null, meaning no score yet,
		// rather than 0.
		return subjectScores.computeIfAbsent(subject, k -> new SimpleObjectProperty<>(null));
	}

	public void setSubjectScore(String subject, Double value) {
		subjectScoreProperty(subject).set(value);
	}

	public void setSubjectScore(String subject, double value) {
		// Boxes the primitive and delegates, so both overloads update the same property.
		setSubjectScore(subject, Double.valueOf(value));
	}

	public StringProperty subjectGradeProperty(String key) {

		return subjectGrades.computeIfAbsent(key, k -> new SimpleStringProperty(""));

	}

	public void setSubjectGrade(String key, String grade) {

		// null is stored as an empty string, matching the empty default that subjectGradeProperty
		// creates.
		subjectGradeProperty(key).set(grade == null ? "" : grade);

	}

	@Override
	public String toString() {
		return studentName;
	}
}
