/*
 * Holds one sizing rule for a layout part of an Element, together with the child widgets that read
 * builds from a stream through createChild. The packed typeCode chooses how computeValue derives a
 * size: a literal, a percentage of free space, or a figure from lookupStat that is scaled or
 * offset by the low byte. resolve caches the base, current, min and max values. It computes the
 * node's own rule first, then lays out the children, and when typeCode is -1 it takes the size
 * from the children instead. copy rebinds the same rule and children to another Element.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class AttributeNode {
	public byte kind;
	public Element template;
	public Widget2[] children;
	short flags;
	/**
	 * A value of -1 makes resolve size this node from its children. Any other value has its bits
	 * 0x7000 read by computeValue as the mode.
	 */
	private short typeCode;
	protected int baseValue;
	protected int currentValue;
	protected int minValue;
	protected int maxValue;

	public AttributeNode(Element template2, byte groupType) {
		template = template2;
		kind = groupType;
	}

	/**
	 * Bits 0x7000 pick the mode, and -32768 is passed through whenever an input it needs is
	 * unresolved. Example: 0x7032 is mode 28672 with low byte 50, and lookupStat gives 20 for
	 * group 0x000, so the result is 20 * 50 / 100 = 10.
	 */
	protected int computeValue(short typeCode, int axis) {
		int result = -32768;
		switch (typeCode & 28672) {
		case 24576:
			int part = lookupStat(typeCode);
			result = part == -32768 ? -32768 : part * (typeCode & 255) / 10;
			break;
		case 28672:
			int part2 = lookupStat(typeCode);
			result = part2 == -32768 ? -32768 : part2 * (typeCode & 255) / 100;
			break;
		case 0:
			result = typeCode & 4095;
			break;
		// On axis 0 the percentage applies to the space left over: template.x minus the baseValue
		// of each part whose rule is not in this mode. If any such part has a baseValue of zero or
		// less, the result is -32768. Example: x 200 and one fixed part of 80 at 25% give 25 * 120
		// / 100 = 30.
		case 8192:
			int per = typeCode & 255;
			if (axis == 0) {
				int baseRem = template.x;
				if (baseRem < 0) {
					return -32768;
				}
				for (int i = 0; i < template.parts.length; i++) {
					if (template.parts[i].typeCode == -1
							|| (template.parts[i].typeCode & 28672) != 8192) {
						if (template.parts[i].baseValue > 0) {
							baseRem -= template.parts[i].baseValue;
						} else {
							return -32768;
						}
					}
				}
				result = (per * baseRem) / 100;
			} else {
				result = (per * template.y) / 100;
			}
			break;
		case 16384:
			int part3 = lookupStat(typeCode);
			result = part3 == -32768 ? -32768 : part3 + (typeCode & 255);
			break;
		case 20480:
			int part4 = lookupStat(typeCode);
			result = part4 == -32768 ? -32768 : part4 - (typeCode & 255);
			break;
		case 4096:
			result = -(typeCode & 4095);
			break;
		}
		return result;
	}

	/**
	 * Only flags, typeCode and duplicated children carry over. The cached values keep their field
	 * defaults until resolve runs on the new node.
	 */
	public AttributeNode copy(Element tmpl) {
		AttributeNode part = new AttributeNode(tmpl, kind);
		part.flags = flags;
		part.typeCode = typeCode;
		part.children = new Widget2[children.length];
		for (int i = 0; i < children.length; i++) {
			part.children[i] = children[i].duplicate(part);
		}
		return part;
	}

	/**
	 * Kinds 4, 5, 6, 8, 9 and 10 get their own widget classes, and any other kind becomes a plain
	 * Widget2 that carries the kind.
	 */
	public Widget2 createChild(byte typeCode) {
		Widget2 child = null;
		switch (typeCode) {
		case 4:
			child = new ScrollingText(this);
			break;
		case 5:
			child = new NumberInput(this);
			break;
		case 6:
			child = new OptionSelector(this);
			break;
		case 8:
			child = new LabelText(this);
			break;
		case 9:
			child = new ScrollingTextList(this);
			break;
		case 10:
			child = new TextInput(this);
			break;
		default:
			child = new Widget2(typeCode, this);
			break;
		}
		return child;
	}

	/**
	 * Axis 0 clears all four cached values to -32768 so each is recomputed. The margins subtracted
	 * to get min and max come from flags through Widget.extractPair.
	 */
	protected void resolve(int axis) {
		if (axis == 0) {
			currentValue = -32768;
			maxValue = -32768;
			baseValue = -32768;
			minValue = -32768;
		}
		if (baseValue < 0 && typeCode != -1) {
			baseValue = computeValue(typeCode, 0);
			if (baseValue != -32768) {
				minValue = baseValue - Widget.extractPair(flags, 0, 4, 15);
			}
		}
		if (currentValue < 0) {
			currentValue = template.y;
			if (currentValue != -32768) {
				maxValue = currentValue - Widget.extractPair(flags, 1, 4, 15);
			}
		}
		// Children must lay out before the typeCode -1 branch below, because that branch reads
		// their left values.
		for (int i = 0; i < children.length; i++) {
			children[i].computeLayout(axis);
		}
		// A child counts only if the low byte of its alignFlags is neither 128 nor 64, its span is
		// at most 1, and readValue(97) is not 2. If none count, min and max become 1; otherwise
		// min is the largest left, so children at 40 and 65 give 65.
		if (baseValue < 0 && typeCode == -1) {
			boolean guard = true;
			int maxVal = -32768;
			for (int i = 0; i < children.length; i++) {
				if ((children[i].alignFlags & 0xff) != 128
						&& (children[i].alignFlags & 0xff) != 64
						&& children[i].spanLength <= 1
						&& children[i].readValue(97) != 2) {
					if (maxVal < children[i].left) {
						maxVal = children[i].left;
						guard = false;
					} else {
						guard = false;
					}
				}
			}
			if (guard) {
				minValue = 1;
				maxValue = 1;
			} else {
				minValue = maxVal;
			}
			if (minValue > 0) {
				baseValue = minValue + Widget.extractPair(flags, 0, 4, 15);
			}
		}
	}

	/**
	 * Fields must be read in stream order: typeCode, flags, an unsigned child count from 0 to 255,
	 * then for each child a kind byte followed by that child's own data.
	 */
	public void read(DataInputStream is) throws IOException {
		typeCode = is.readShort();
		flags = is.readShort();
		int count = is.readUnsignedByte();
		children = new Widget2[count];
		for (int i = 0; i < count; i++) {
			byte kind = is.readByte();
			children[i] = createChild(kind);
			children[i].load(is);
		}
	}

	/**
	 * Bits 0x0F00 select the source. Groups 0x500 and 0xA00 through 0xF00 fall through and yield
	 * 0.
	 */
	protected int lookupStat(int typeCode) {
		int value = 0;
		switch (typeCode & 0xF00) {
		case 0x000:
			value = 0x14;
			break;
		case 0x100:
			value = 0x10;
			break;
		case 0x200:
			value = Display.width;
			break;
		case 0x300:
			value = Display.height;
			break;
		case 0x400:
			value = Display.height - template.owner.bottomGap;
			break;
		case 0x600:
			value = template.heightRef;
			break;
		case 0x700:
			value = template.widthRef;
			break;
		case 0x800:
			value = template.y;
			break;
		case 0x900:
			value = template.x;
			break;
		}
		return value;
	}
}
