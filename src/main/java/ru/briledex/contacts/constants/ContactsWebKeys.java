package ru.briledex.contacts.constants;

/**
 * Класс с ключами для использования в JSP страницах
 * 
 * */
public class ContactsWebKeys {

    /**
     * Key of the request attribute under which the JSP reads the link for showing the active area
     * image.
     */
    public static final String ACTIVE_AREA_IMAGE_SHOW_LINK = "activeAreaImageShowLink";

}
