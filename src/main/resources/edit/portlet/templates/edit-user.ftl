<#assign namespace = renderResponse.getNamespace() />

<#macro field label name value>
	<div class="form-group">
		<label for="${namespace}${name}">${languageUtil.get(locale, label)}</label>

		<input class="form-control" id="${namespace}${name}" name="${namespace}${name}" type="text" value="${htmlUtil.escapeAttribute(value)}" />
	</div>
</#macro>

<#list entries as curUser>
	<@field label="first-name" name="firstName" value=curUser.getFirstName() />
	<@field label="middle-name" name="middleName" value=curUser.getMiddleName() />
	<@field label="last-name" name="lastName" value=curUser.getLastName() />
	<@field label="email-address" name="email" value=curUser.getEmailAddress() />
	<@field label="birthday" name="birthday" value=birthday!"" />
	<@field label="job-title" name="jobTitle" value=curUser.getJobTitle() />
</#list>
