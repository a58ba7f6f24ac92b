package net.mivivel.mapped;

import i2306.UnsafeUtil;
import i2306.c61fb0d18f9;

import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Обеспечивает доступ к выровненным объектам, упакованным последовательно в
 * прямой ByteBuffer.
 */
public abstract class MappedObject {
	private final ByteBuffer $buffer;

	private long $baseAddress;
	private long $viewAddress;
	private long $maxPosition;

	private int $stride;
	private int $elements;
	private int $bytes;

	// /////////////////////////////////////// CONSTRUCTOR

	public MappedObject(ByteBuffer buffer) {
		if (buffer == null)
			throw new NullPointerException();
		if (!buffer.isDirect())
			throw new IllegalArgumentException(c61fb0d18f9.i230613af365173(""));
		if (buffer.order() != ByteOrder.nativeOrder())
			throw new IllegalArgumentException(c61fb0d18f9.i230613af365173(""));

		$buffer = buffer;
		$bytes = buffer.remaining();

		ByteBuffer sliced = buffer.slice();
		assign(sliced);
		checkAlignment();

		if ($baseAddress % alignment() != 0)
			throw new IllegalStateException(getClass().getName() + c61fb0d18f9.i230613af365173("") + alignment()
					+ c61fb0d18f9.i230613af365173(""));
		if ($bytes < sizeof())
			throw new IllegalStateException(c61fb0d18f9.i230613af365173("") + sliced.capacity()
					+ c61fb0d18f9.i230613af365173("") + sizeof() + c61fb0d18f9.i230613af365173(""));
		stride(sizeof());
	}

	public void assign(ByteBuffer buffer) {
		unsupported();
	}

	// /////////////////////////////////////// BASIC INFO

	/**
	 * Текущее количество элементов в пространстве данных.
	 * <p>
	 * Если stride изменился, то при условии, что новый stride не нарушает
	 * выравнивание, этот метод должен вернуть новое количество элементов.
	 */
	public int elements() {
		return $elements;
	}

	/**
	 * Текущий stride. По умолчанию stride == sizeof().
	 */
	public int stride() {
		return $stride;
	}

	/**
	 * Байтовое расстояние между последовательными объектами. Значение 0
	 * означает sizeof().
	 */
	public void stride(int stride) {
		if ($stride > 0 && index() != 0)
			throw new IllegalStateException(c61fb0d18f9.i230613af365173(""));
		if (stride == 0)
			stride = sizeof();

		if (stride < sizeof())
			throw new IllegalArgumentException(c61fb0d18f9.i230613af365173(""));
		if (stride % alignment() != 0)
			throw new IllegalArgumentException(c61fb0d18f9.i230613af365173("") + alignment()
					+ c61fb0d18f9.i230613af365173(""));

		$stride = stride;

		// a trailing remainder that still fits one struct counts as an element
		$elements = $bytes / $stride;
		if ($bytes - $elements * $stride >= sizeof())
			$elements++;

		$maxPosition = $stride * ($elements - 1);
	}

	// /////////////////////////////////////// BUFFER

	/**
	 * Исходный ByteBuffer, переданный в конструктор.
	 */
	public ByteBuffer buffer() {
		return $buffer;
	}

	public <T extends MappedObject> T sliceIndex(int oldOff, int newLen) {
		return slicePosition(oldOff * stride(), (newLen - 1) * stride() + sizeof());
	}

	@SuppressWarnings("unchecked")
	public <T extends MappedObject> T slicePosition(int oldOff, int newLen) {
		if (oldOff < 0 || newLen < 0)
			throw new IllegalArgumentException();
		if (newLen == 0)
			throw new BufferUnderflowException();
		if (oldOff > $maxPosition)
			throw new BufferOverflowException();
		if (oldOff + newLen > $maxPosition + sizeof())
			throw new BufferOverflowException();

		MappedObject slice = UnsafeUtil.hackNewMappedObject(getClass(), buffer());
		slice.$baseAddress = slice.$viewAddress = $baseAddress + oldOff;
		slice.$bytes = newLen;

		slice.stride(stride());

		return (T) slice;
	}

	// /////////////////////////////////////// POSITION, INDICES

	/**
	 * Смещение текущего вида от базового адреса пространства данных в байтах.
	 */
	public final long position() {
		return $viewAddress - $baseAddress;
	}

	public void position(long newPosition) throws BufferOverflowException, BufferUnderflowException {
		unsupported();
	}

	/**
	 * Устанавливает позицию на первый элемент.
	 */
	public final void reset() {
		$viewAddress = $baseAddress;
	}

	/**
	 * Проверяет, что текущий адрес выровнен по alignment().
	 */
	public final void checkAlignment() {
		if (($viewAddress) % alignment() != 0)
			throw new IllegalStateException(c61fb0d18f9.i230613af365173(""));
	}

	public final int index() {
		return (int) (position() / $stride);
	}

	/**
	 * Размер одного элемента в байтах.
	 */
	public int sizeof() {
		unsupported();
		return -1;
	}

	/**
	 * Требуемое выравнивание в байтах.
	 */
	public int alignment() {
		unsupported();
		return -1;
	}

	public void index(int i) throws BufferOverflowException, BufferUnderflowException {
		unsupported();
	}

	public void next() {
		unsupported();
	}

	@Override
	public String toString() {
		return toDetailedString();
	}

	public String toDetailedString() {
		return getClass().getSimpleName() + c61fb0d18f9.i230613af365173("") + sizeof()
				+ c61fb0d18f9.i230613af365173("") + stride() + c61fb0d18f9.i230613af365173("") + position()
				+ c61fb0d18f9.i230613af365173("") + index() + c61fb0d18f9.i230613af365173("") + elements()
				+ c61fb0d18f9.i230613af365173("") + $baseAddress + c61fb0d18f9.i230613af365173("")
				+ alignment() + c61fb0d18f9.i230613af365173("");
	}

	private final void unsupported() {
		throw new UnsupportedOperationException(c61fb0d18f9.i230613af365173(""));
	}

	void positionChecked(long newPosition) {
		if (newPosition < 0)
			throw new BufferUnderflowException();
		if (newPosition > $maxPosition)
			throw new BufferOverflowException();

		$viewAddress = $baseAddress + newPosition;
		checkAlignment();
	}

	void positionUnchecked(long newPosition) {
		$viewAddress = $baseAddress + newPosition;
	}
}
