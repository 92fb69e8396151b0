package ru.briledex.contacts.api.util;

/**
 * Class name of the edit-profile display templates.
 */
public class EditUserDTO {
}
